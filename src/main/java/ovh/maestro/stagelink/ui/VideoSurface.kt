/*
 * Shows the remote video in a SurfaceView hosted through AndroidView and overlays a keyboard
 * toggle, an optional diagnostics button and a decoder error banner. One VideoRenderer is shared
 * by everything here. A coroutine on Dispatchers.Default feeds it format and H.264 frame messages
 * from the view model, and a second coroutine rebuilds its decoder when it reports being stuck.
 * createVideoLayout must run before showKeyboard or hideKeyboard can act, because it stores the
 * hidden EditText they use. The geometry helpers at the end compute the letterboxed video
 * rectangle and map panel points into normalized 0..1 coordinates.
 */
package ovh.maestro.stagelink.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.RectF
import android.text.InputType
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import ovh.maestro.stagelink.protocol.MessageType
import ovh.maestro.stagelink.protocol.VideoFormatInfo
import ovh.maestro.stagelink.video.VideoRenderer

/**
 * When false, the Diag button is not composed, so copyDiagnosticReport is not reachable from the
 * UI.
 */
private const val SHOW_DIAGNOSTICS_BUTTON = false

@Composable
fun VideoSurface(viewModel: ConnectionViewModel, modifier: Modifier = Modifier) {
    // remember keeps a single renderer across recompositions, and the DisposableEffect below
    // releases it when the composable leaves.
    val renderer = remember { VideoRenderer() }
    // Holds null until the AndroidView factory runs createVideoLayout, and the keyboard helpers
    // return early while it is null.
    val keyboardEditText = remember { mutableStateOf<EditText?>(null) }
    val keyboardVisible = remember { mutableStateOf(false) }
    // A non-null value shows the banner at the top; it is refreshed after each format change and
    // each time a surface is created.
    val decoderError = remember { mutableStateOf<String?>(null) }

    // Diagnostic : compteurs des messages vidéo effectivement consommés depuis le bus.
    val videoFrameCount = remember { mutableIntStateOf(0) }
    val videoFormatCount = remember { mutableIntStateOf(0) }

    val context = LocalContext.current

    // Libère le renderer au démontage de l'écran.
    DisposableEffect(Unit) { onDispose { renderer.release() } }

    // Filet de sécurité : si l'affichage se fige, on reconstruit
    // seul le décodeur sans intervention de l'utilisateur.
    LaunchedEffect(Unit) {
        // Polls every 2 seconds for as long as the composable stays composed, because leaving
        // cancels the LaunchedEffect coroutine and ends the loop.
        while (true) {
            delay(2000L)
            if (renderer.isStuck()) renderer.forceRebuild()
        }
    }

    // Décodage vidéo hors du thread Main.
    LaunchedEffect(Unit) {
        // Collection runs until the effect is cancelled or the flow completes; messages of any
        // other type are ignored.
        withContext(Dispatchers.Default) {
            viewModel.videoMessages.collect { msg ->
                when (msg.type) {
                    MessageType.VIDEO_FORMAT_INFO -> {
                        // setFormat runs before lastDecoderError is read, so the banner shows the
                        // result of this configuration.
                        renderer.setFormat(VideoFormatInfo.fromBytes(msg.payload))
                        decoderError.value = renderer.lastDecoderError
                        videoFormatCount.intValue++
                    }
                    MessageType.VIDEO_FRAME_H264 -> {
                        renderer.feedFrame(msg.payload)
                        videoFrameCount.intValue++
                    }
                    else -> Unit
                }
            }
        }
    }

    // Affiche le clavier quand le déclencheur d'auto-affichage change
    LaunchedEffect(viewModel.keyboardAutoShowTrigger) {
        // The effect restarts whenever the trigger value changes; the positive check keeps the
        // initial value 0 from opening the keyboard on first composition.
        if (viewModel.keyboardAutoShowTrigger > 0) {
            showKeyboard(keyboardEditText, keyboardVisible)
        }
    }

    Box(modifier = modifier) {
        AndroidView(
            factory = { ctx: Context ->
                createVideoLayout(renderer, viewModel, decoderError, keyboardEditText, ctx)
            },
            modifier = Modifier.fillMaxSize()
        )

        // Bouton diagnostic vidéo : désactivé par défaut.
        // Passer SHOW_DIAGNOSTICS_BUTTON à true pour le réactiver si besoin.
        if (SHOW_DIAGNOSTICS_BUTTON) {
            Button(
                onClick = { copyDiagnosticReport(context, renderer, videoFrameCount, videoFormatCount) },
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 16.dp, top = 88.dp),
                content = { Text("Diag") }
            )
        }

        // keyboardVisible is set only by showKeyboard and hideKeyboard, so the toggle follows the
        // last call made through them.
        Button(
            onClick = {
                if (keyboardVisible.value) hideKeyboard(keyboardEditText, keyboardVisible)
                else showKeyboard(keyboardEditText, keyboardVisible)
            },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 88.dp, end = 16.dp),
            content = { Text("⌨") }
        )

        decoderError.value?.let { err ->
            Text(
                text = "Decodage video impossible : $err",
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .background(Color(0xAA1A1A1A))
                    .padding(12.dp)
            )
        }
    }
}

private fun showKeyboard(editTextRef: MutableState<EditText?>, visibleRef: MutableState<Boolean>) {
    // If the layout is not created yet, nothing happens and keyboardVisible stays unchanged.
    val et = editTextRef.value ?: return
    val imm = et.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // The EditText takes focus first, because the input method shows for the view that has focus.
    et.requestFocus()
    imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT)
    visibleRef.value = true
}

private fun hideKeyboard(editTextRef: MutableState<EditText?>, visibleRef: MutableState<Boolean>) {
    val et = editTextRef.value ?: return
    val imm = et.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Hiding goes through the EditText's window token; focus is cleared afterwards so the field
    // stops receiving keys.
    imm.hideSoftInputFromWindow(et.windowToken, 0)
    et.clearFocus()
    visibleRef.value = false
}

private fun createVideoLayout(
    renderer: VideoRenderer,
    model: ConnectionViewModel,
    decoderError: MutableState<String?>,
    keyboardEditTextRef: MutableState<EditText?>,
    context: Context
): FrameLayout {
    val frameLayout = FrameLayout(context)
    val surfaceView = SurfaceView(context)
    // Media overlay layering puts this surface above other regular surfaces in the window while
    // the Compose controls stay drawn over it.
    surfaceView.setZOrderMediaOverlay(true)
    surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            // The error is read right after the surface is attached, so failures from that step
            // reach the banner.
            renderer.setSurface(holder.surface)
            decoderError.value = renderer.lastDecoderError
        }
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // The renderer is given null as soon as the surface is destroyed, so it holds no
            // surface until surfaceCreated runs again.
            renderer.setSurface(null)
        }
    })

    // Touches on the surface go to this controller, which uses the renderer and the view model's
    // mouse senders; the last callback reports left clicks for the keyboard logic.
    val touchController = TouchInputController(
        surfaceView,
        renderer,
        model::sendMouseMove,
        model::sendMouseButton,
        model::sendMouseWheel,
        { model.onLeftClickForKeyboard() }
    )
    surfaceView.setOnTouchListener { _, event -> touchController.onTouch(event) }

    frameLayout.addView(surfaceView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

    // Le focus du clavier Android ne peut être porté que par une View focusable. Le SurfaceView ne
    // l'est pas, d'où cet EditText invisible dédié à l'interception du clavier. wireKeyboardInput
    // transmet ses touches au modèle.
    val hiddenEditText = EditText(context).apply {
        // A 1x1 size keeps the field in the layout and able to take focus while staying almost
        // invisible.
        layoutParams = FrameLayout.LayoutParams(1, 1)
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
        wireKeyboardInput(this) { vk, pressed -> model.sendKey(vk, pressed) }
    }
    frameLayout.addView(hiddenEditText)
    // Publishing the reference here is what enables showKeyboard and hideKeyboard.
    keyboardEditTextRef.value = hiddenEditText
    return frameLayout
}

private fun copyDiagnosticReport(
    context: Context,
    renderer: VideoRenderer,
    videoFrameCount: MutableIntState,
    videoFormatCount: MutableIntState
) {
    // The report holds a timestamp, both counters from VideoSurface and the renderer's own
    // snapshot text.
    val report = buildString {
        append("StageLink diagnostic video - ").append(Date()).append('\n')
        append("trames video recues du reseau: ").append(videoFrameCount.intValue).append('\n')
        append("VideoFormatInfo recus: ").append(videoFormatCount.intValue).append('\n')
        append(renderer.diagnosticSnapshot())
    }
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("StageLink diagnostic", report))
    Toast.makeText(context, "Rapport copie dans le presse-papiers", Toast.LENGTH_SHORT).show()
}

/**
 * Calcule le rectangle d'affichage de la vidéo (letterbox/pillarbox) dans un panneau.
 * Renvoie null si l'une des dimensions n'est pas strictement positive.
 */
fun computeDisplayRect(
    panelWidth: Int,
    panelHeight: Int,
    frameWidth: Int,
    frameHeight: Int
): RectF? {
    // Rejecting zero or negative sizes also avoids dividing by a frame height or panel height of
    // 0.
    if (panelWidth <= 0 || panelHeight <= 0 || frameWidth <= 0 || frameHeight <= 0) return null
    val vw = panelWidth.toFloat()
    val vh = panelHeight.toFloat()
    val videoAspect = frameWidth.toFloat() / frameHeight.toFloat()
    val viewAspect = vw / vh
    return when {
        // Video wider than the panel fills the width with bars above and below. For a 1000x1000
        // panel and 1920x1080 frames, aspect is 1.778, height is 562.5, top is 218.75, giving (0,
        // 218.75, 1000, 781.25).
        videoAspect > viewAspect -> {
            val height = vw / videoAspect
            val top = (vh - height) / 2f
            RectF(0f, top, vw, top + height)
        }
        else -> {
            // Otherwise the video fills the height with side bars. For a 1920x1000 panel and 4:3
            // frames, width is 1333.3 and left is 293.3.
            val width = vh * videoAspect
            val left = (vw - width) / 2f
            RectF(left, 0f, left + width, vh)
        }
    }
}

/**
 * Convertit un point du panneau en coordonnées normalisées dans le rectangle vidéo.
 * Renvoie null hors du rectangle (barres letterbox/pillarbox).
 */
fun mapToNormalizedStrict(x: Float, y: Float, rect: RectF): Pair<Float, Float>? {
    // RectF.contains includes the left and top edges but excludes the right and bottom edges, so
    // points exactly on those two edges return null.
    if (!rect.contains(x, y)) return null
    return clampToNormalized(x, y, rect)
}

/**
 * Convertit un point du panneau en coordonnées normalisées dans le rectangle vidéo,
 * clampées à [0, 1].
 */
fun clampToNormalized(x: Float, y: Float, rect: RectF): Pair<Float, Float> {
    // With rect (0, 218.75, 1000, 781.25), y = 500 gives (500 - 218.75) / 562.5 = 0.5, and y = 100
    // gives a negative value that clamps to 0.
    val nx = ((x - rect.left) / rect.width()).coerceIn(0f, 1f)
    val ny = ((y - rect.top) / rect.height()).coerceIn(0f, 1f)
    return nx to ny
}
