/*
 * Runs a MyChart web payment workflow in a JavaScript web view and reports the outcome to the
 * calling screen. The BillingMode extra picks the PaymentContext, which sets the title and the web
 * mode loaded with the ExtraParameters list. The static factories build intents for refill payment
 * and visit payment. On completion, onWorkflowComplete sets a payment-made result for visit and
 * bill payment. onWorkflowCompleteAndClose turns refill query parameters into a card result before
 * logging out.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.webapp.Parameter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Set;

public class WebBillPaymentActivity extends JavaScriptWebViewActivity
{
    /**
     * Set from the intent in onCreateFromIntent and read again by both completion handlers to
     * choose which result to return.
     */
    private BillingUtils.PaymentContext billingMode;

    @Override
    protected void initFragment()
    {
        this.setTitle(this.title);
    }

    @Override
    protected void onCreateFromIntent(Intent intent)
    {
        super.onCreateFromIntent(intent);

        cacheMode = 1;
        loadingContainer = findViewById(R.id.Loading_Container);

        Bundle extra = getIntent().getExtras();

        ArrayList<Parameter> paramList = new ArrayList<>();

        if (extra != null)
        {
            // The mode travels as PaymentContext's int value and is converted back with
            // PaymentContext.valueOf.
            billingMode = BillingUtils.PaymentContext.valueOf(getIntent().getExtras().getInt("BillingMode"));
        }

        // Bill and visit payment share one title; refill payment uses a customizable string.
        switch (billingMode)
        {
            case BILL_PAYMENT:
                this.title = getString(R.string.wp_billing_billpaymenttitle);
                break;
            case VISIT_PAYMENT:
                this.title = getString(R.string.wp_billing_billpaymenttitle);
                break;
            case RX_REFILL:
                this.title = CustomStrings.getString(this, CustomStrings.StringType.RX_REFILL_BILLING_PAYMENT_TITLE);
                break;
        }

        // The parameters put in by the factory methods are sent to the web page together with the
        // mode's web mode.
        paramList = intent.getParcelableArrayListExtra("ExtraParameters");
        this.loadMyChartUrl(billingMode.getWebMode(), paramList, true);
    }

    /**
     * The department ID and payment card ID are sent as the deptid and evpid parameters.
     */
    public static Intent createRxRefillIntent(Context context, String departmentId, String paymentCardId)
    {
        Intent intent = new Intent(context, WebBillPaymentActivity.class);
        intent.putExtra("BillingMode", BillingUtils.PaymentContext.RX_REFILL.getValue());
        ArrayList<Parameter> extraParams = new ArrayList<>();
        extraParams.add(new Parameter("deptid", departmentId));
        extraParams.add(new Parameter("evpid", paymentCardId));
        intent.putParcelableArrayListExtra("ExtraParameters",extraParams);

        return intent;
    }

    /**
     * Starts visit payment for the given csn, sent as the csn parameter.
     */
    public static Intent createIntent(Context context, String csn)
    {
        Intent intent = new Intent(context, WebBillPaymentActivity.class);
        intent.putExtra("BillingMode", BillingUtils.PaymentContext.VISIT_PAYMENT.getValue());
        ArrayList<Parameter> extraParams = new ArrayList<>();
        extraParams.add(new Parameter("csn", csn));
        intent.putParcelableArrayListExtra("ExtraParameters", extraParams);

        return intent;
    }

    @Override
    protected void onWorkflowCompleteAndClose(Uri uri)
    {
        // Only refill mode with a success parameter sets a result. success equal to true in any
        // case, together with an evpid, yields success true plus a CreditCard built from the
        // brand, evpid, expmm, expyy and name parameters. Any other success value yields success
        // false. Every path ends in logout.
        Set<String> params = uri.getQueryParameterNames();
        if (billingMode == BillingUtils.PaymentContext.RX_REFILL && params.contains("success"))
        {
            if (uri.getQueryParameter("success").equalsIgnoreCase("true"))
            {
                if (params.contains("evpid")) //We have gotten a card id.
                {
                    CreditCard returnCard = new CreditCard();
                    Category brand = new Category();
                    brand.setName(uri.getQueryParameter("brand"));
                    returnCard.setBrand(brand);

                    returnCard.setPaymentCardId(Integer.parseInt(uri.getQueryParameter("evpid")));
                    returnCard.setExpirationMonth(uri.getQueryParameter("expmm"));
                    returnCard.setExpirationYear(uri.getQueryParameter("expyy"));

                    try
                    {
                        // The holder name arrives URL-encoded and is decoded as UTF-8, so a plus
                        // sign becomes a space and %20 a space too.
                        returnCard.setCardHolderName(URLDecoder.decode(uri.getQueryParameter("name"), "UTF-8"));
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        showServerError();
                    }

                    // The launching intent is reused as the result data, so its extras go back to
                    // the caller as well.
                    Intent result = getIntent();
                    result.putExtra("success", true);
                    result.putExtra("SelectedCard", returnCard);
                    setResult(RESULT_OK, result);
                }
            }
            else
            {
                Intent result = getIntent();
                result.putExtra("success", false);
                setResult(RESULT_OK, result);
            }
        }
        logout();
    }

    @Override
    protected void onWorkflowComplete(Uri uri)
    {
        super.onWorkflowComplete(uri);

        // If the user was paying a copay, set the result to CopayPaymentMade true
        if (billingMode == BillingUtils.PaymentContext.VISIT_PAYMENT)
        {
            Intent data = new Intent();
            data.putExtra("CopayPaymentMade", true);
            setActivityResult(true, data);
        }
        else if (billingMode == BillingUtils.PaymentContext.BILL_PAYMENT)
        {
            Intent data = new Intent();
            data.putExtra("AccountPaymentMade", true);
            setResult(101, data);
        }
    }

}
