package unnamed;

/** The 3DS SDK's configuration: parameters by group and name. */
public interface ConfigParametersApi {
    void addParam(String group, String name, String value) throws InvalidInputException;

    String getParamValue(String group, String name) throws InvalidInputException;
}
