package unnamed

/** Events of the in-app review flow. */
sealed interface ReviewEvent {
    /** The review form was closed, left or failed. */
    object Finished : ReviewEvent
}
