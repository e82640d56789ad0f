package ovh.maestro.stagelink.net

import kotlinx.coroutines.CoroutineScope

/** Canal vidéo (port vidéo) : VIDEO_FORMAT_INFO puis VIDEO_FRAME_H264. */
class VideoClient(scope: CoroutineScope) : StreamClient<ReceivedVideoMessage>(scope, ::ReceivedVideoMessage)
