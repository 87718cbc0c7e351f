package sdk

/** One instance of the SDK: the logger its parts write through and the handler they post work on. */
class SdkInstance {

    val logger = Logger()

    val taskHandler = TaskHandler()
}
