package module

import sdk.SdkInstance

/** The in-app part of one SDK instance. */
class InAppModule private constructor(sdkInstance: SdkInstance) {

    private val inAppController = InAppController(sdkInstance)

    /** Returns this instance's in-app controller. */
    fun inAppController(): InAppController = inAppController

    companion object {

        private val instances = mutableMapOf<SdkInstance, InAppModule>()

        /**
         * Returns the module of the SDK instance, made on first use.
         *
         * @param sdkInstance the SDK instance.
         */
        fun getInstance(sdkInstance: SdkInstance): InAppModule =
            synchronized(instances) { instances.getOrPut(sdkInstance) { InAppModule(sdkInstance) } }
    }
}
