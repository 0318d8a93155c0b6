package epic.mychart.android.library.api.classes;

import epic.mychart.android.library.api.enums.WPAPIErrorType;

/**
 * Error made and sent by a MyChartAPI method. An error created from this class is sent as part of a callback from certain MyChartAPI interaction methods. This error contains information about the cause of the error. <br /><br />
 *
 * The errorType is the major portion of the error. <br /><br />
 *
 * The message property of the WPAPIError object contains detailed information. <br /><br />
 *
 * Similarly, the exception property contains the underlying exception that was captured, if it exists. <br /><br />
 *
 * <strong>Example:</strong>
 * <pre>
 *     if (error.getErrorType() == WPAPIErrorType.NOT_AUTHENTICATED)
 *     {
 *          Toast.makeText(this, "User was not authenticated when attempting this action", Toast.LENGTH_SHORT).show();
 *     }
 * </pre>
 */
public class WPAPIError
{
    private String message;
    private WPAPIErrorType errorType;
    private Exception exception;

    /**
     * Gets the error type.
     * @return the error type
     */
    public WPAPIErrorType getErrorType()
    {
        return errorType;
    }

    /**
     * Gets the exception.
     * @return the exception
     */
    public Exception getException()
    {
        return exception;
    }


    /**
     * Gets the message.
     * @return the message
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Constructs with message and type.
     * @param message the message
     * @param type    the type
     */
    public WPAPIError(String message, WPAPIErrorType type)
    {
        // The exception defaults to null, so getException returns null for errors built with this
        // constructor.
        this(message, type, null);
    }

    /**
     * Constructs with message, type and exception.
     * @param message   the message
     * @param type      the type
     * @param exception the exception
     */
    public WPAPIError(String message, WPAPIErrorType type, Exception exception)
    {
        this.message = message;
        this.errorType = type;
        this.exception = exception;
    }
}
