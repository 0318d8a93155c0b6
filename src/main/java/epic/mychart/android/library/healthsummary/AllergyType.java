/*
 * Lists allergy categories, each tied to an integer code used in XML and Parcels and to the
 * drawable and accessibility string that represent it. Constants supply their resources by
 * overriding the two abstract methods, and getType turns a code back into a constant.
 */
package epic.mychart.android.library.healthsummary;

import epic.mychart.android.library.R;

/**
 * Allergy types
 */
public enum AllergyType {
    UNKNOWN(0) {
        @Override
        public int iconResource() { return R.drawable.wp_allergy_default; }
        // 0 is not a valid resource ID, so UNKNOWN has no accessibility label resource.
        @Override
        public int accessibilityLabel() { return 0; }
    }, SYSTEMIC(1) {
        @Override
        public int iconResource() { return R.drawable.wp_allergy_systemic; }
        @Override
        public int accessibilityLabel() { return R.string.wp_allergy_1_accessibility_text; }
    }, DRUG_CLASS(2) {
        // DRUG_CLASS, DRUG_INGREDIENT and DRUG share this drug drawable and differ only in their
        // accessibility text.
        @Override
        public int iconResource() { return R.drawable.wp_allergy_drug; }
        @Override
        public int accessibilityLabel() { return R.string.wp_allergy_2_accessibility_text; }
    }, FOOD(3) {
        @Override
        public int iconResource() { return R.drawable.wp_allergy_food; }
        @Override
        public int accessibilityLabel() { return R.string.wp_allergy_3_accessibility_text; }
    }, ENVIRONMENTAL(4) {
        @Override
        public int iconResource() { return R.drawable.wp_allergy_environment; }
        @Override
        public int accessibilityLabel() { return R.string.wp_allergy_4_accessibility_text; }
    }, ANIMAL(5) {
        @Override
        public int iconResource() { return R.drawable.wp_allergy_animal; }
        @Override
        public int accessibilityLabel() { return R.string.wp_allergy_5_accessibility_text; }
    }, PLANT(6) {
        @Override
        public int iconResource() { return R.drawable.wp_allergy_plant; }
        @Override
        public int accessibilityLabel() { return R.string.wp_allergy_6_accessibility_text; }
    }, CHEMICAL(7) {
        @Override
        public int iconResource() { return R.drawable.wp_allergy_chemical; }
        @Override
        public int accessibilityLabel() { return R.string.wp_allergy_7_accessibility_text; }
    }, DRUG_INGREDIENT(8) {
        @Override
        public int iconResource() { return R.drawable.wp_allergy_drug; }
        @Override
        public int accessibilityLabel() { return R.string.wp_allergy_8_accessibility_text; }
    }, DRUG(9) {
        @Override
        public int iconResource() { return R.drawable.wp_allergy_drug; }
        @Override
        public int accessibilityLabel() { return R.string.wp_allergy_9_accessibility_text; }
    }

    ;

    /**
     * The code read from XML and written to Parcels; the constants use 0 through 9, one each.
     */
    private int mValue;

    AllergyType(int value) {
        mValue = value;
    }

    public abstract int iconResource();
    public abstract int accessibilityLabel();

    /**
     * Scans the constants in declaration order and returns the first whose code matches, so
     * getType(3) returns FOOD; any other code, such as 12 or -1, falls back to UNKNOWN rather than
     * throwing.
     */
    public static AllergyType getType(int value) {
        for (AllergyType t : AllergyType.values()) {
            if (t.getValue() == value) {
                return t;
            }
        }
        return UNKNOWN;
    }

    public int getValue() {
        return mValue;
    }
}
