/*
 * Passes every key straight to TableQueryResolver.resolve, giving subclasses a shared
 * super.resolve fallback.
 */
package EvleBex;

/**
 * Base of the QuickBooks criteria: a key the subclass leaves unresolved goes to
 * TableQueryResolver's names.
 */
public class QbBaseCriteria extends TableQueryResolver {
	public String resolve(String key, QbRequestContext context) throws QbException {
		return super.resolve(key, context);
	}
}
