package exceptions

/** Thrown when a video can't be fetched. */
class VideoFetchException(message: String) : Exception(message)

/** Thrown when a video's metadata can't be read. */
class VideoParseException(message: String) : Exception(message)
