/*
 * A plain mutable holder with no checks; BaseAdActivity keeps one per activity. adUnitId is null
 * until setAdUnitId runs, and callers write AdCompany directly.
 */
package jp.gr.java_conf.siranet.backgroundedit;

/**
 * The ad settings: which ad network serves this run, and the banner's ad unit id.
 */
public class Storage {

    public static final int ADCOMPANY_NONE = 0;
    public static final int ADCOMPANY_ADMOB = 1;
    public static final int ADCOMPANY_UNITYADS = 2;

    /**
     * One of the ADCOMPANY_ constants; ADCOMPANY_NONE until set.
     */
    public int AdCompany;

    private String adUnitId;

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }
}
