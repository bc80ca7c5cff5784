/*
 * Holds shared instances: a binder factory that makes a new ParameterBinder on each call, and one
 * serializer built with true.
 */
package EvleBex;

/**
 * Shared factories: the parameter binder for temp-database SQL and the bracket-quoted writer.
 */
public class QbFactories {
	public interface BinderFactory {
		ParameterBinder createBinder();
	}

	public static final BinderFactory BINDER_FACTORY = ParameterBinder::new;
	public static final SqlSerializer SQL_SERIALIZER = new SqlSerializer(true);
}
