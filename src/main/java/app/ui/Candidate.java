/*
 * One row of the candidates list, filled by FetchTask from the server's candidate object. The list
 * adapter shows it, CandidatesActivity filters it by side and group, and SortComparator orders it
 * by structure index, server order or F9 rank.
 */
package app.ui;

public final class Candidate {
    public String code;
    public String name;
    public double price;
    public double changePercent;
    public double compositeScore;
    /** Score of ns_composite; NaN when absent. */
    public double nsScore;
    public int indicatorCount;
    /** One to five stars, from the composite score. */
    public int starLevel;
    /** Strong factors or the AI brief. */
    public String note;
    /** Risk reference distance in percent; NaN when absent. */
    public double riskPct;
    public int shelfCount;
    public boolean isNew;
    /** Sector, matched against the activity's filter text. */
    public String group;
    /** Time horizon. */
    public String tag;
    /** "long" or "short". */
    public String side;
    /** Position in the server's order. */
    public int order;
    public int f9Rank;
    /** ns_composite rank; 0 when absent. */
    public int compositeRank;
    /** ns_composite k; -1 when absent. */
    public int structureIndex;
    /** ns_composite k_of. */
    public int nsKOf;
}
