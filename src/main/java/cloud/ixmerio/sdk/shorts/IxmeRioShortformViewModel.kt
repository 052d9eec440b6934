/*
 * Runs a paged feed of short-form items for a UI. Loaded items go into the list LiveData, and
 * currentList holds a copy of them. Items load in two ways. In server paging, shorts(keyword, ...)
 * or shorts(data, response) stores the filters, hasMore and the reference cursor, and more(count,
 * ...) sends that cursor back. In id paging, shorts(list, shortsId) or more(ids, ...) fetches ids
 * five at a time and keeps the rest in previousRemainedIds and moreRemainedIds, which
 * previousInternal and moreInternal use up later. Each method that calls the network returns early
 * while loading is true and clears it in finally. Failures are caught and posted to error, and the
 * initial loads also set initializeError.
 */
package cloud.ixmerio.sdk.shorts

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.IxmeRioShortformService
import cloud.ixmerio.sdk.network.request.IxmeRioShortformCollectionRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformEventTraceRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every network fetch except event tracing goes through searchService. The lifecycle is only
 * passed on to the base class.
 */
class IxmeRioShortformViewModel internal constructor(
    lifeCycle: Lifecycle,
    private val searchService: IxmeRioShortformService
) : IxmeRioBaseViewModel(
    lifeCycle
) {

    companion object {
        /**
         * Default page size for shorts(keyword, ...) when the config gives no
         * detailApiInitializeCount.
         */
        private const val CONST_PAGE_INIT_COUNT = 3
        /**
         * Batch size for id paging: at most five ids are fetched per call, and the rest wait in
         * the remained-id lists.
         */
        private const val CONST_PAGE_INTERNAL_COUNT = 5
        /**
         * Default page size for more(count, ...) when the config gives no
         * detailApiPaginationCount.
         */
        private const val CONST_PAGE_MORE_COUNT = 10
    }

    /**
     * Acts as a lock between the fetch methods. A call made while it is true is dropped, not
     * queued.
     */
    private val _loading = MutableLiveData<Boolean>()
    val loading : LiveData<Boolean>
        get() = _loading

    private val _error = MutableLiveData<Throwable> ()
    val error : LiveData<Throwable>
        get() = _error

    /**
     * Holds the first-page response of a shorts overload. In shorts(list, shortsId) this is only
     * the target batch, never the previous batch.
     */
    private val _initializeSuccess = MutableLiveData<IxmeRioShortformCollectionResponse>()
    val initializeSuccess : LiveData<IxmeRioShortformCollectionResponse>
        get() = _initializeSuccess

    /**
     * Id of the first item in the initial response, or null when that response has no items.
     */
    private val _currentIdLiveData = MutableLiveData<String?>()
    val currentIdLiveData : LiveData<String?>
        get() = _currentIdLiveData


    /**
     * Set by both more overloads. moreInternal and previousInternal change list without posting
     * here.
     */
    private val _moreSuccess = MutableLiveData<IxmeRioShortformCollectionResponse>()
    val moreSuccess : LiveData<IxmeRioShortformCollectionResponse>
        get() = _moreSuccess

    private val _initializeError = MutableLiveData<Boolean>()
    val initializeError : LiveData<Boolean>
        get() = _initializeError


    private val _list = MutableLiveData<List<IxmeRioShortformData>>()
    val list : LiveData<List<IxmeRioShortformData>>
        get() = _list

    /**
     * Copy of list that can be read synchronously. Each fetch method refills it from _list right
     * after changing _list.
     */
    val currentList : MutableList<IxmeRioShortformData> = arrayListOf()

    /**
     * Both lists keep ids in the caller's order. previousInternal takes from the end of
     * previousRemainedIds, the ids nearest the loaded items. moreInternal takes from the front of
     * moreRemainedIds.
     */
    private val previousRemainedIds = arrayListOf<String>()
    private val moreRemainedIds = arrayListOf<String>()
    internal fun hasPreviousInternal() : Boolean = previousRemainedIds.isNotEmpty()
    internal fun hasMoreInternal() : Boolean = moreRemainedIds.isNotEmpty()

    //pagination
    internal var reference: String? = null
    /**
     * When this is non-null, shorts(keyword, ...) and more(count, ...) call the related endpoint
     * instead of the collection endpoint.
     */
    internal var relatedData: IxmeRioShortformRelatedData? = null
    /**
     * Comes from the last server-paged response, and more(count, ...) does nothing while it is
     * false.
     */
    internal var hasMore = false
    /**
     * Sent on both related and collection requests. Only shorts(data, response) sets it inside
     * this class.
     */
    internal var shuffle = false

    //collection meta data
    private var shortsCollectionId: String? = null
    private var hashTags: List<String>? = null
    private var tagSearchOperator: IxmeRioShortformTagSearchOperator? = null
    private var brands: List<String>? = null
    private var skus: List<String>? = null
    /**
     * Set only by shorts(keyword, ...) and sent only on related requests.
     */
    private var detailInfo : Boolean? = null

    internal fun moreInternal(){
        // A second call while a fetch is running is ignored, so rapid scroll triggers cannot
        // request the same batch twice.
        if (_loading.value == true) return
        _loading.value = true
        viewModelScope.launch {
            try {
                val list = arrayListOf<String>()
                // Copies the ids before the suspending call, so the split after the fetch uses the
                // same ids the request was built from.
                val moreRemainedIds = this@IxmeRioShortformViewModel.moreRemainedIds.toList()
                if (moreRemainedIds.size >= CONST_PAGE_INTERNAL_COUNT) {
                    list.addAll(moreRemainedIds.subList(0, CONST_PAGE_INTERNAL_COUNT))
                } else {
                    list.addAll(moreRemainedIds)
                }
                val moreResponse =
                    searchService.get(IxmeRioCommon.accessKey, list)
                // New items go after the loaded ones, because these ids follow them in the
                // caller's order.
                _list.value = _list.value.orEmpty() + moreResponse.shortsList.orEmpty()
                this@IxmeRioShortformViewModel.currentList.clear()
                this@IxmeRioShortformViewModel.currentList.addAll(_list.value.orEmpty())
                // With 8 ids remaining, the first 5 are fetched and 3 are kept. The next call
                // fetches those 3 and empties the list.
                if (moreRemainedIds.size >= CONST_PAGE_INTERNAL_COUNT) {
                    this@IxmeRioShortformViewModel.moreRemainedIds.clear()
                    this@IxmeRioShortformViewModel.moreRemainedIds.addAll(
                        moreRemainedIds.subList(
                            CONST_PAGE_INTERNAL_COUNT,
                            moreRemainedIds.size
                        )
                    )
                } else {
                    this@IxmeRioShortformViewModel.moreRemainedIds.clear()
                }
            } catch (e: Exception) {
                // The remaining ids are changed only after a successful fetch, so after a failure
                // the next call asks for the same batch.
                _error.value = e
            } finally {
                // loading stays true for 300 ms after the fetch ends, so paging calls made in that
                // window return early.
                delay(300)
                _loading.value = false
            }
        }
    }

    internal fun previousInternal(){
        if (_loading.value == true) return
        _loading.value = true
        viewModelScope.launch {
            try {
                val list = arrayListOf<String>()
                val previousRemainedIds = this@IxmeRioShortformViewModel.previousRemainedIds.toList()
                // Takes the last five ids, the ones just before the loaded items. For 7 previous
                // ids, indices 2 to 6 are fetched and ids 0 and 1 are kept.
                if (previousRemainedIds.size >= CONST_PAGE_INTERNAL_COUNT) {
                    list.addAll(
                        previousRemainedIds.subList(
                            previousRemainedIds.size - CONST_PAGE_INTERNAL_COUNT,
                            previousRemainedIds.size
                        )
                    )
                } else {
                    list.addAll(previousRemainedIds)
                }
                val moreResponse =
                    searchService.get(IxmeRioCommon.accessKey, list)

                // Fetched items go in front of the loaded ones, so the list keeps the caller's
                // order.
                _list.value = moreResponse.shortsList.orEmpty() + _list.value.orEmpty()
                this@IxmeRioShortformViewModel.currentList.clear()
                this@IxmeRioShortformViewModel.currentList.addAll(_list.value.orEmpty())
                if (previousRemainedIds.size >= CONST_PAGE_INTERNAL_COUNT) {
                    this@IxmeRioShortformViewModel.previousRemainedIds.clear()
                    this@IxmeRioShortformViewModel.previousRemainedIds.addAll(
                        previousRemainedIds.subList(
                            0,
                            previousRemainedIds.size - CONST_PAGE_INTERNAL_COUNT
                        )
                    )
                } else {
                    this@IxmeRioShortformViewModel.previousRemainedIds.clear()
                }
            } catch (e: Exception) {
                _error.value = e
            } finally {
                delay(300)
                _loading.value = false
            }
        }
    }

    /**
     * Replaces the list LiveData directly, with no loading check and no request.
     */
    fun submitList(value : List<IxmeRioShortformData>){
        this._list.value = value
    }


    fun shorts(list: List<String>?, shortsId: String?) {
        // A null or empty list clears the feed at once and does not look at loading.
        if (list == null || list.isEmpty()) {
            _list.value = listOf()
            currentList.clear()
            return
        }
        if (_loading.value == true) return
        _loading.value = true

        viewModelScope.launch {
            try {
                // Gives -1 when shortsId is null or not in the list. That case is handled like
                // index 0, so the feed starts at the first id.
                val selectedIndex = list.indexOfFirst {
                    it == shortsId
                }

                val previousIds = arrayListOf<String>()
                val targetIds = arrayListOf<String>()

                // Cleared before the split, so ids from an earlier feed never carry over into this
                // one.
                previousRemainedIds.clear()
                moreRemainedIds.clear()
                // Example with 12 ids and the selected id at index 7. The previous part is ids 0
                // to 6: ids 0 and 1 are kept for previousInternal and ids 2 to 6 are fetched. The
                // target part is ids 7 to 11: all five are fetched and moreRemainedIds stays
                // empty.
                if (selectedIndex > 0) {
                    // has previous initial data
                    list.subList(0, selectedIndex).let { previous ->
                        previousIds.addAll(
                            if (previous.size >= CONST_PAGE_INTERNAL_COUNT) {
                                previousRemainedIds.addAll(
                                    previous.subList(
                                        0,
                                        previous.size - CONST_PAGE_INTERNAL_COUNT
                                    )
                                )
                                previous.subList(previous.size - CONST_PAGE_INTERNAL_COUNT, previous.size)
                            } else {
                                previous
                            }
                        )
                    }

                    list.subList(selectedIndex, list.size).let { target ->
                        targetIds.addAll(
                            if (target.size >= CONST_PAGE_INTERNAL_COUNT) {
                                moreRemainedIds.addAll(
                                    target.subList(
                                        CONST_PAGE_INTERNAL_COUNT,
                                        target.size
                                    )
                                )
                                target.subList(
                                    0,
                                    CONST_PAGE_INTERNAL_COUNT
                                )
                            } else {
                                target
                            }
                        )
                    }
                } else {
                    // Index 0 or -1: there is nothing before the start, so the whole list is split
                    // into a first batch of five plus the remaining ids.
                    list.let { target ->
                        targetIds.addAll(
                            if (target.size >= CONST_PAGE_INTERNAL_COUNT) {
                                moreRemainedIds.addAll(
                                    target.subList(
                                        CONST_PAGE_INTERNAL_COUNT,
                                        target.size
                                    )
                                )
                                target.subList(
                                    0,
                                    CONST_PAGE_INTERNAL_COUNT
                                )
                            } else {
                                target
                            }
                        )
                    }
                }

                if (targetIds.isNotEmpty()) {
                    // The target batch is fetched first, so currentIdLiveData and
                    // initializeSuccess describe the selected item and not the previous ones.
                    val response = searchService.get(IxmeRioCommon.accessKey, targetIds)
                    _initializeSuccess.value = response
                    _currentIdLiveData.value = response.shortsList.orEmpty().firstOrNull()?.shortsId
                    _list.value = response.shortsList
                    currentList.clear()
                    currentList.addAll(_list.value.orEmpty())
                }
                // The previous batch is fetched only after the target batch succeeds, and its
                // items are put in front of the target items.
                if (previousIds.isNotEmpty()) {
                    val previousResponse =
                        searchService.get(IxmeRioCommon.accessKey, previousIds)

                    _list.value =
                        previousResponse.shortsList.orEmpty() + _list.value.orEmpty()
                    currentList.clear()
                    currentList.addAll(_list.value.orEmpty())
                }
                if (targetIds.isEmpty() && previousIds.isEmpty()) {
                    _list.value = listOf()
                    currentList.clear()
                }
            } catch (e: Exception) {
                // If the previous fetch fails, the target items stay in the list, but
                // initializeError is still set.
                _error.value = e
                _initializeError.value = true
            } finally {
                _loading.value = false
            }
        }
    }




    /**
     * Loads a response fetched elsewhere without any network call. It stores the filters, shuffle,
     * hasMore and reference so more(count, ...) can go on from it. A null data clears every filter
     * and turns shuffle off. detailInfo keeps its earlier value.
     */
    fun shorts(data : IxmeRioShortformCollectionData?,response : IxmeRioShortformCollectionResponse){

        this.shortsCollectionId = data?.shortsCollectionId
        this.hashTags = data?.tags
        this.tagSearchOperator = data?.tagSearchOperator
        this.brands = data?.brands
        this.skus = data?.skus
        this.shuffle = data?.shuffle?:false
        _initializeSuccess.value = response
        _currentIdLiveData.value = response.shortsList.orEmpty().firstOrNull()?.shortsId
        _list.value = response.shortsList.orEmpty()
        currentList.clear()
        currentList.addAll(_list.value.orEmpty())
        hasMore = response.hasMore
        reference = response.reference

    }


    /**
     * keyword is sent as shortsId on both endpoints. count comes from the config when there is
     * one, otherwise it is 3.
     */
    fun shorts(keyword : String? = null, shortsCollectionId: String? = null, count : Int = IxmeRioNetwork.shortsConfig?.sdk?.detailApiInitializeCount ?: CONST_PAGE_INIT_COUNT,detailInfo : Boolean?, detailEnabled : Boolean?, hashTags: List<String>?, tagSearchOperator: IxmeRioShortformTagSearchOperator?, brands: List<String>?, skus: List<String>?){
        if (_loading.value == true) return
        _loading.value = true

        // The filters are stored before the request, so more(count, ...) reuses them even when
        // this first fetch fails.
        this.shortsCollectionId = shortsCollectionId
        this.hashTags = hashTags
        this.tagSearchOperator = tagSearchOperator
        this.brands = brands
        this.skus = skus
        this.detailInfo = detailInfo

        viewModelScope.launch {
            // more(count, ...) is blocked until this request succeeds and sets hasMore from the
            // response.
            hasMore = false
            try {
                // If relatedData is set, the request is built from relatedData with these fields
                // overridden. Otherwise a collection request is built from the filters stored
                // above.
                val result = (relatedData?.let {
                    searchService.related(
                        IxmeRioCommon.accessKey,
                        it.toRequest().copy(
                            shortsId = keyword,
                            detailInfo = detailInfo,
                            finite = detailEnabled,
                            shuffle = shuffle,
                            count = count
                        )
                    )
                } ?: searchService.collection(
                    IxmeRioCommon.accessKey,
                    IxmeRioShortformCollectionRequest(
                        shortsId = keyword,
                        shortsCollectionId = shortsCollectionId,
                        tags = hashTags,
                        tagSearchOperator = tagSearchOperator,
                        brands = brands,
                        skus = skus,
                        finite = detailEnabled,
                        shuffle = shuffle,
                        count = count
                    )
                ))
                // Replaces the list, unlike more(count, ...), which appends to it.
                _initializeSuccess.value = result
                _currentIdLiveData.value = result.shortsList.orEmpty().firstOrNull()?.shortsId
                _list.value = result.shortsList
                currentList.clear()
                currentList.addAll(_list.value.orEmpty())
                hasMore = result.hasMore
                reference = result.reference
            } catch (e: Exception) {
                _error.value = e
                _initializeError.value = true
            } finally {
                _loading.value = false
            }
        }
    }


    /**
     * Fetches the next server page from the stored reference cursor and the stored filters. The
     * collection request here has no shortsId, so the keyword only affects the first page.
     */
    fun more(count: Int = IxmeRioNetwork.shortsConfig?.sdk?.detailApiPaginationCount ?: CONST_PAGE_MORE_COUNT, detailEnabled: Boolean = false) {
        // hasMore is false until a shorts(keyword, ...) or shorts(data, response) response sets
        // it, so calls made earlier do nothing.
        if (!hasMore) return
        if (_loading.value == true) return
        _loading.value = true
        viewModelScope.launch {
            try {
                val result = (relatedData?.let { relatedData ->
                    searchService.related(
                        IxmeRioCommon.accessKey,
                        relatedData.toRequest().copy(
                            detailInfo = detailInfo,
                            finite = detailEnabled,
                            shuffle = shuffle,
                            reference = reference,
                            count = count
                        )
                    )
                } ?: searchService.collection(
                    IxmeRioCommon.accessKey,
                    IxmeRioShortformCollectionRequest(
                        shortsCollectionId = shortsCollectionId,
                        tags = hashTags,
                        tagSearchOperator = tagSearchOperator,
                        brands = brands,
                        skus = skus,
                        finite = detailEnabled,
                        shuffle = shuffle,
                        reference = reference,
                        count = count
                    )
                ))
                _moreSuccess.value = result
                // The new page goes after the items already loaded.
                val prevList = _list.value
                _list.value = prevList.orEmpty() + result.shortsList.orEmpty()
                currentList.clear()
                currentList.addAll(_list.value.orEmpty())
                // The cursor moves forward only on success, so after a failure a retry asks for
                // the same page.
                hasMore = result.hasMore
                reference = result.reference
            } catch (e: Exception) {
                _error.value = e
            } finally {
                _loading.value = false
            }
        }
    }


    /**
     * Fetches the first five of the caller's ids and stores the rest as moreRemainedIds, replacing
     * what was there. finallyCallback runs after the 300 ms delay whether the fetch succeeds or
     * fails, and at once when a guard returns early, so the caller's paging lock is released.
     */
    fun more(shortformIds : List<String>, hasMoreInternal : Boolean, finallyCallback : () -> Unit) {
        if (!hasMoreInternal) return finallyCallback()
        if (_loading.value == true) return finallyCallback()
        _loading.value = true
        viewModelScope.launch {
            try {
                val list = arrayListOf<String>()
                // With 7 caller ids, ids 0 to 4 are fetched and ids 5 and 6 go to moreRemainedIds
                // for moreInternal.
                val targetIds = shortformIds.toList()
                if (targetIds.size >= CONST_PAGE_INTERNAL_COUNT) {
                    list.addAll(targetIds.subList(0, CONST_PAGE_INTERNAL_COUNT))
                } else {
                    list.addAll(targetIds)
                }
                val moreResponse = searchService.get(IxmeRioCommon.accessKey, list)
                // Posts only this batch, before it is merged into the list.
                _moreSuccess.value = moreResponse

                _list.value = _list.value.orEmpty() + moreResponse.shortsList.orEmpty()
                currentList.clear()
                currentList.addAll(_list.value.orEmpty())
                if (targetIds.size >= CONST_PAGE_INTERNAL_COUNT) {
                    moreRemainedIds.clear()
                    moreRemainedIds.addAll(
                        targetIds.subList(
                            CONST_PAGE_INTERNAL_COUNT,
                            targetIds.size
                        )
                    )
                } else {
                    moreRemainedIds.clear()
                }

            } catch (e: Exception) {
                _error.value = e
            } finally {
                delay(300)
                _loading.value = false
                finallyCallback()
            }

        }
    }




    /**
     * Sends one trace event with the given fields. It does not use loading or change the feed, so
     * it can be called at any time. timestamp defaults to the moment of the call.
     */
    fun sendEventTrace(
        srn: String?,
        eventName: String?,
        eventType: String?,
        eventCategory: String?,
        timestamp: Long = System.currentTimeMillis(),
        env: String? = "SDK",
        osType: String? = "a",
        ixmerioSessionId: String? = null,
        referrer: String? = null,
        values: List<String?>? = null
    ) {
        // Null entries are removed from values, and a null values stays null.
        IxmeRioEvent.sendShortformEventTrace(
            IxmeRioShortformEventTraceRequest(
                srn, eventName, eventType, eventCategory, timestamp, env, osType, ixmerioSessionId, referrer, values?.filterNotNull()
            )
        )
    }





}
