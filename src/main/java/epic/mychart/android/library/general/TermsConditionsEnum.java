/*
 * Names which terms screen, if any, follows login, down to only a proxy disclaimer.
 */
package epic.mychart.android.library.general;

/**
 * Which terms the user must accept after logging in (the upper-cased ShowTerms value of the login
 * response).
 */
public enum TermsConditionsEnum {
    DONOTSHOW,
    NEWTERMS,
    UPDATEDTERMS,
    PROXYDISCLAIMERONLY
}
