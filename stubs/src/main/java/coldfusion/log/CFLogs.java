// Stand-in for the host's CFLogs: the host's server log.
package coldfusion.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CFLogs {

    public static final Logger SERVER_LOG = LoggerFactory.getLogger("server");
}
