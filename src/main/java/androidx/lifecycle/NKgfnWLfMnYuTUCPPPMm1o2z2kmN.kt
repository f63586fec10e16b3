package androidx.lifecycle

class NKgfnWLfMnYuTUCPPPMm1o2z2kmN {
    private lateinit var XUwDpA9uRUzwMo6krO3P: Xayutvte0Peylj2nH0jFdi
    private lateinit var j5nVGCDC8guQ: QoYq58gUl36.Sr0RTVd2maqOoBbs4EOG

    /**
     * Always throws NullPointerException; callers get no normal return.
     */
    fun FeG3vyhTdYbW3r7ORi() {
        throw NullPointerException()
    }
}
