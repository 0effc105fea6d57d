package in.lantalor.weltelio.views.utilities;

import java.io.Serializable;

/**
 * One telecom circle (region) of an operator: its display name and the id the server knows it by.
 */
public class OperatorCircle implements Serializable {
    private String name;
    private String id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
