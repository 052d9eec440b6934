package co.vellezo.offerwall.data

/** The ads API's list answer: the campaigns and the tabs they sit in. */
class AdList {
    var ads: List<Ad> = emptyList()
    var tabs: List<Tab> = emptyList()
}

/** A tab of the list screen, with its tags. */
class Tab {
    var id: Int = 0
    var name: String = ""
    var slug: String = ""
    var selected: Boolean = false
    var tagList: List<Tag> = emptyList()
}

/** A tag (filter chip) inside a tab. */
class Tag {
    var id: Int = 0
    var name: String = ""
    var slug: String = ""
}

/** The participate answer: where to send the user and the click to report. */
class Participate {
    var landingUrl: String = ""
    var clickKey: String = ""
    var completeDelayTime: Long? = null
}
