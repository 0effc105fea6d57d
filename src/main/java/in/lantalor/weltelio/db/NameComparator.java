/*
 * Orders ContactModel objects by name with case-sensitive String.compareTo, unlike
 * ContactModel.compareByName, which ignores case and accepts null names.
 */
package in.lantalor.weltelio.db;

import java.util.Comparator;

class NameComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        ContactModel first = (ContactModel) o1;
        ContactModel second = (ContactModel) o2;
        return compareNames(first, second);
    }

    public int compareNames(ContactModel first, ContactModel second)
    {
        return first.getName().compareTo(second.getName());
    }

}
