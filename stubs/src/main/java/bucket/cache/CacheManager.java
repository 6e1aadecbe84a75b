/* Stand-in for the Confluence host API: one object stands for both cache manager types. */
package bucket.cache;

public class CacheManager extends com.atlassian.user.impl.cache.CacheManager {
}
