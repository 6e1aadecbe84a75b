/* Stand-in for the Confluence host: transactions that do nothing, as the in-memory store needs none. */
package standin;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionStatus;

public class NoTransactionManager implements PlatformTransactionManager {
    public TransactionStatus getTransaction(TransactionDefinition definition) {
        return new DefaultTransactionStatus(null, true, false, false, false, null);
    }

    public void commit(TransactionStatus status) {
    }

    public void rollback(TransactionStatus status) {
    }
}
