package net.elrivex.mysos.activity;

/**
 * The emergency guide's tables, read by PediatricEmergencyActivity (one list row per entry) and
 * PediatricEmergencyDetailActivity (one page per entry). Titles, texts and list icons are
 * resource names.
 *
 * <p>Each row of a page is {colour, status, text, tap}: colour "0" purple, "1" red, "2" yellow,
 * "3" green, anything else white (the urgency of DealContentView's Cus*TextView); status "0" is
 * the urgency's flag, "2" a skipped row, anything else a text row; tap "" does nothing, "99"
 * opens the adult page's advanced panel, a number jumps to that entry. On an adult page the
 * white flag starts the advanced panel: its text is the panel's title and the rows after it are
 * listed in the panel. Every page has a flag row, and adult pages use no purple flag.
 */
public final class DistributionActivity {

    /** The guide's tabs; the ordinals are the tab indexes. */
    public enum ADULT_SW {
        adult,
        pediatrics
    }

    private static final int TITLE = 0;
    private static final int SUB_TITLE = 1;
    private static final int IMAGE = 2;

    /** Per entry: title, subtitle, list icon. */
    private static final String[][] ADULT_ENTRIES = {
            {"act_guide_chest_pain", "", "act_guide_adult"},
            {"act_guide_headache", "", "act_guide_adult"},
            {"act_guide_breathing", "", "act_guide_adult"},
    };

    private static final String[][][] ADULT_PAGES = {
            {
                    {"1", "0", "", ""},
                    {"1", "1", "act_guide_chest_pain_red1", ""},
                    {"1", "1", "act_guide_chest_pain_red2", ""},
                    {"1", "1", "act_guide_chest_pain_red3", ""},
                    {"", "1", "act_guide_see_breathing", "2"},
                    {"2", "0", "", ""},
                    {"2", "1", "act_guide_chest_pain_yellow1", ""},
                    {"3", "0", "", ""},
                    {"3", "1", "act_guide_chest_pain_green1", ""},
                    {"", "1", "act_guide_waiting", "99"},
                    {"4", "0", "act_guide_waiting", ""},
                    {"4", "1", "act_guide_chest_pain_adv1", ""},
                    {"4", "1", "act_guide_chest_pain_adv2", ""},
                    {"4", "1", "AdultGuideNotice", ""},
            },
            {
                    {"1", "0", "", ""},
                    {"1", "1", "act_guide_headache_red1", ""},
                    {"1", "1", "act_guide_headache_red2", ""},
                    {"1", "1", "act_guide_headache_red3", ""},
                    {"2", "0", "", ""},
                    {"2", "1", "act_guide_headache_yellow1", ""},
                    {"3", "0", "", ""},
                    {"3", "1", "act_guide_headache_green1", ""},
                    {"", "1", "act_guide_waiting", "99"},
                    {"4", "0", "act_guide_waiting", ""},
                    {"4", "1", "act_guide_headache_adv1", ""},
                    {"4", "1", "AdultGuideNotice", ""},
            },
            {
                    {"1", "0", "", ""},
                    {"1", "1", "act_guide_breathing_red1", ""},
                    {"1", "1", "act_guide_breathing_red2", ""},
                    {"", "1", "act_guide_see_chest_pain", "0"},
                    {"2", "0", "", ""},
                    {"2", "1", "act_guide_breathing_yellow1", ""},
                    {"3", "0", "", ""},
                    {"3", "1", "act_guide_breathing_green1", ""},
                    {"", "1", "act_guide_waiting", "99"},
                    {"4", "0", "act_guide_waiting", ""},
                    {"4", "1", "act_guide_breathing_adv1", ""},
                    {"4", "1", "AdultGuideNotice", ""},
            },
    };

    private static final String[][] CHILD_ENTRIES = {
            {"act_guide_fever", "act_guide_fever_sub", "act_guide_child"},
            {"act_guide_vomiting", "", "act_guide_child"},
            {"act_guide_seizure", "", "act_guide_child"},
    };

    private static final String[][][] CHILD_PAGES = {
            {
                    {"1", "0", "", ""},
                    {"1", "1", "act_guide_fever_red1", ""},
                    {"1", "1", "act_guide_fever_red2", ""},
                    {"", "1", "act_guide_see_seizure", "2"},
                    {"2", "0", "", ""},
                    {"2", "1", "act_guide_fever_yellow1", ""},
                    {"3", "0", "", ""},
                    {"3", "1", "act_guide_fever_green1", ""},
            },
            {
                    {"1", "0", "", ""},
                    {"1", "1", "act_guide_vomiting_red1", ""},
                    {"1", "1", "act_guide_vomiting_red2", ""},
                    {"2", "0", "", ""},
                    {"2", "1", "act_guide_vomiting_yellow1", ""},
                    {"3", "0", "", ""},
                    {"3", "1", "act_guide_vomiting_green1", ""},
            },
            {
                    {"0", "0", "", ""},
                    {"0", "1", "act_guide_seizure_purple1", ""},
                    {"1", "0", "", ""},
                    {"1", "1", "act_guide_seizure_red1", ""},
                    {"1", "1", "act_guide_seizure_red2", ""},
                    {"2", "0", "", ""},
                    {"2", "1", "act_guide_seizure_yellow1", ""},
            },
    };

    private DistributionActivity() {
    }

    /** The tab's entries, one list row each. */
    public static String[][] getPediatricList(ADULT_SW adultSw) {
        return adultSw == ADULT_SW.adult ? ADULT_ENTRIES : CHILD_ENTRIES;
    }

    /** String resource name of the entry's title. */
    public static String getTitle(ADULT_SW adultSw, int position) {
        return getPediatricList(adultSw)[position][TITLE];
    }

    /** String resource name of the entry's subtitle, or "" for none. */
    public static String getSubTitle(ADULT_SW adultSw, int position) {
        return getPediatricList(adultSw)[position][SUB_TITLE];
    }

    /** Drawable name of the entry's list icon. */
    public static String getImageName(ADULT_SW adultSw, int position) {
        return getPediatricList(adultSw)[position][IMAGE];
    }

    /** Per entry, the rows of its page. */
    public static String[][][] getAllList(ADULT_SW adultSw) {
        return adultSw == ADULT_SW.adult ? ADULT_PAGES : CHILD_PAGES;
    }
}
