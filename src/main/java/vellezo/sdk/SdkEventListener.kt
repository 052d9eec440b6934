package vellezo.sdk

internal interface SdkEventListener {

    fun onEvent()
}
