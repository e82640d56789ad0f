package ovh.maestro.stagelink.clipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/**
 * Suit le presse-papiers local et passe chaque texte copié à [onLocalText]. Le texte reçu de
 * l'ordinateur est posé localement sans être renvoyé.
 */
class ClipboardSync(context: Context, private val onLocalText: (String) -> Unit) {
    private val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /** Dernier texte posé par [applyRemoteText] : le même texte n'est pas renvoyé. */
    private var lastRemoteText: String? = null

    private val listener = ClipboardManager.OnPrimaryClipChangedListener {
        val clip = clipboard.primaryClip
        val text = if (clip != null && clip.itemCount > 0) clip.getItemAt(0).text?.toString() else null
        if (text != null && text != lastRemoteText) onLocalText(text)
    }

    /** Starting twice keeps a single listener. */
    fun start() {
        stop()
        clipboard.addPrimaryClipChangedListener(listener)
    }

    fun stop() {
        clipboard.removePrimaryClipChangedListener(listener)
    }

    fun applyRemoteText(text: String) {
        lastRemoteText = text
        clipboard.setPrimaryClip(ClipData.newPlainText("StageLink", text))
    }
}
