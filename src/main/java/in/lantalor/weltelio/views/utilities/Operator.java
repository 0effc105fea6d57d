package in.lantalor.weltelio.views.utilities;

import java.io.Serializable;

/**
 * One operator of a utility service: its display name and the symbol the server knows it by.
 */
public class Operator implements Serializable {
    private String name;
    private String symbol;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
}
