package ovh.maestro.stagelink.net

/** Serveur trouvé par [DiscoveryClient] : son adresse et son port vidéo. */
data class DiscoveredServer(val address: String, val videoPort: Int)
