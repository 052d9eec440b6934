package vellezo.sdk

internal interface CompleteCallback {

    fun onComplete()
}
