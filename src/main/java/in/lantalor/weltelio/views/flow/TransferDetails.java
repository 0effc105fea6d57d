/*
 * Holds the account number, IFSC code and virtual address of a transfer, and tells whether the
 * address is the "upi_other" value.
 */
package in.lantalor.weltelio.views.flow;

public class TransferDetails {

    String accountNumber;
    String ifscCode;
    private String virtualAddress;

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getIfscCode() {
        return ifscCode;
    }

    public void setIfscCode(String ifscCode) {
        this.ifscCode = ifscCode;
    }

    public String getVirtualAddress() {
        return virtualAddress;
    }

    public void setVirtualAddress(String virtualAddress) {
        this.virtualAddress = virtualAddress;
    }

    /**
     * The virtual address must be set; a null value throws NullPointerException.
     */
    public boolean isUpiOther() {
        return virtualAddress.equals("upi_other");
    }
}
