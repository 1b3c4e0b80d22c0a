/*
 * Plain id and name pair whose string form is just the name.
 */
package dental.feeds.find;

public class Program {
    public String id;
    public String name;

    @Override
    public String toString() {
        return name;
    }
}
