/*
 * Holds the search option lists (specialties, states and accepting options) as id/name pairs and
 * translates between ids and names by scanning those lists in order. getStateById and
 * getSpecialtyById both go through getNameById, while getStateIdByState runs the other way over
 * states, matching on name. The lists start empty and are filled by the config parser before any
 * lookup can find a match.
 */
package dental.feeds.find;

import ie.velvinor.lx.feeds.LXFeed;

import java.util.ArrayList;
import java.util.List;

public class OutAndAboutSearchConfigFeed extends LXFeed {

    public String searchUrl;
    public List<FindParam> specialties = new ArrayList<FindParam>();
    public List<FindParam> states = new ArrayList<FindParam>();
    public List<FindParam> accepting = new ArrayList<FindParam>();

    public String getStateById(String id) {
        return getNameById(id, states);
    }

    /**
     * Splits the id string on commas, looks up each piece and joins the names with ", ", so "3,7"
     * becomes the name for 3, then ", ", then the name for 7.
     */
    public String getSpecialtyById(String id) {
        String specialty;
        StringBuilder specialtyStr = new StringBuilder();
        String[] specialtyIds = id.split(",");
        for (int i = 0; i < specialtyIds.length; i++) {
            specialty = getNameById(specialtyIds[i], specialties);
            if (i > 0) {
                specialtyStr.append(", ");
            }
            specialtyStr.append(specialty);
        }
        return specialtyStr.toString();
    }

    /**
     * Returns the name of the first entry whose id equals the given id, or null when no entry
     * matches or the list is empty.
     */
    public String getNameById(String id, List<FindParam> findParams) {
        String name = null;
        for (int i = 0; i < findParams.size(); i++) {
            FindParam findParam = findParams.get(i);
            if (findParam.id.equals(id)) {
                name = findParam.name;
                break;
            }
        }
        return name;
    }

    /**
     * Works the reverse way from getStateById: it returns the id of the first state whose name
     * matches, or null if there is none.
     */
    public String getStateIdByState(String state) {
        String id = null;
        for (int i = 0; i < states.size(); i++) {
            FindParam findParam = states.get(i);
            if (findParam.name.equals(state)) {
                id = findParam.id;
                break;
            }
        }
        return id;
    }

    /**
     * FindParam is a non-static inner class, so each instance is created through a feed, as in
     * feed.new FindParam().
     */
    public class FindParam {
        public String name;
        public String id;
        public boolean isProgramState;

        @Override
        public String toString() {
            return name;
        }
    }
}
