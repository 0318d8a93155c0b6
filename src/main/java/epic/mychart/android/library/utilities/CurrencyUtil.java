/*
 * Formats an amount as currency by passing it straight to SessionUtil.formatCurrency, with no
 * handling of its own.
 */
package epic.mychart.android.library.utilities;

import java.math.BigDecimal;

/**
 * Currency formatting.
 */
public final class CurrencyUtil {

    private CurrencyUtil() {
    }

    public static String formatCurrency(BigDecimal amount) {
        return SessionUtil.formatCurrency(amount);
    }
}
