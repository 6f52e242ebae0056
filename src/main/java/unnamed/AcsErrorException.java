package unnamed;

/** The ACS answered with an error message ("Erro"). */
public class AcsErrorException extends Exception {
    public final String errorCode;
    public final String detail;

    public AcsErrorException(String errorCode, String message, String detail) {
        super(message);
        this.errorCode = errorCode;
        this.detail = detail;
    }
}
