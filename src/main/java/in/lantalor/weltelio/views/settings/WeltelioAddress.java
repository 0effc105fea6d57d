package in.lantalor.weltelio.views.settings;

import java.io.Serializable;

/**
 * The user's postal address.
 */
public class WeltelioAddress implements Serializable {

    private String pinCode;
    private String address;
    private String locality;

    public WeltelioAddress(String pinCode, String address, String locality) {
        this.pinCode = pinCode;
        this.address = address;
        this.locality = locality;
    }

    public String getPinCode() {
        return pinCode;
    }

    public String getAddress() {
        return address;
    }

    public String getLocality() {
        return locality;
    }
}
