package stubphone;

/**
 * Stands in for the phone's SIM phonebook provider (content://icc/adn, adn1/adn2 of each card
 * slot, and content://iccmsim/adn, adn_sub2): one table of name, number, emails, additional
 * numbers and the card index per path.
 */
public class SimStandIn extends SqlProvider {
    private static final String COLUMNS = "name TEXT, number TEXT, emails TEXT, additionalNumber TEXT, anrs TEXT,"
            + " \"index\" INTEGER";

    public SimStandIn() {
        for (String path : new String[] {"adn", "adn1", "adn2", "adn_sub2", "pbr1", "pbr2"}) {
            table(path, COLUMNS);
        }
    }
}
