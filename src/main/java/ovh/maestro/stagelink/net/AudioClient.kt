package ovh.maestro.stagelink.net

import kotlinx.coroutines.CoroutineScope

/** Canal audio (port vidéo + 4) : AUDIO_FORMAT_INFO puis AUDIO_FRAME. */
class AudioClient(scope: CoroutineScope) : StreamClient<ReceivedAudioMessage>(scope, ::ReceivedAudioMessage)
