package oracle.upgrade.commons.errors;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;

/**
 * The details of one error code, looked up in the errors bundle (keys code + Constants.err,
 * code + Constants.cse and code + Constants.actn), and the text that presents them.
 */
public class ErrorManagement {

    /**
     * AutoUpgException wraps its message as "AutoUpgException [msg]".
     */
    private static final String WRAPPER_START = "AutoUpgException [";
    private static final String WRAPPER_END = "]";
    /**
     * A code such as UPG-1402 or CON-4000 at the start, optionally followed by '#' and details.
     * Details may also follow the code with no '#' between them.
     */
    private static final Pattern CODE = Pattern.compile("^([A-Z]{3}-\\d{4})#?(.*)$", Pattern.DOTALL);

    private final Language lang = Language.getInstance();
    private final oracle.upgrade.commons.pojos.Error errorDetails;
    private final String message;
    private final String enMessage;

    private ErrorManagement(String code, String detail, Object... args) {
        // The action is kept as the bundle gives it: "Rerun" makes the dispatcher retry the job.
        errorDetails = new oracle.upgrade.commons.pojos.Error(code, text(code + Constants.cse, true, args),
                text(code + Constants.actn, true, args));
        enMessage = compose(code, detail, true, args);
        message = compose(code, detail, false, args);
    }

    /**
     * Details of the error carried by an exception message: "AutoUpgException [UPG-nnnn]" or
     * "AutoUpgException [UPG-nnnn#detail]", or the same without the wrapper. A message without a
     * code is reported as Constants.ERROR1000, with the whole message as detail.
     */
    static ErrorManagement fromExceptionMessage(String exceptionMessage) {
        String text = String.valueOf(exceptionMessage);
        if (text.startsWith(WRAPPER_START) && text.endsWith(WRAPPER_END)) {
            text = text.substring(WRAPPER_START.length(), text.length() - WRAPPER_END.length());
        }
        Matcher matcher = CODE.matcher(text);
        if (matcher.matches()) {
            return new ErrorManagement(matcher.group(1), matcher.group(2));
        }
        return new ErrorManagement(Constants.ERROR1000, text);
    }

    /**
     * Details of an error code whose texts take the given arguments.
     */
    static ErrorManagement fromErrorCode(String errorCode, Object... args) {
        return new ErrorManagement(errorCode, "", args);
    }

    /**
     * Four lines: "[code] error", the cause, the action and, if there is one, the detail.
     */
    private String compose(String code, String detail, boolean english, Object... args) {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(code).append("] ").append(text(code + Constants.err, english, args));
        sb.append(Constants.NEW_LINE).append(text("CAUSE", english, text(code + Constants.cse, english, args)));
        sb.append(Constants.NEW_LINE).append(text("ACTION", english, text(code + Constants.actn, english, args)));
        if (!detail.isEmpty()) {
            sb.append(Constants.NEW_LINE).append(text("DETAIL_INFO", english, detail));
        }
        return sb.toString();
    }

    private String text(String key, boolean english, Object... args) {
        return english ? lang.entxt(key, args) : lang.txt(key, args);
    }

    /**
     * @return the error code, its cause and its action
     */
    public oracle.upgrade.commons.pojos.Error getErrorDetails() {
        return errorDetails;
    }

    /**
     * @return the code, error, cause, action and details of the error for the user
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the same text as getMessage, in English, for the logs
     */
    String getEnMessage() {
        return enMessage;
    }
}
