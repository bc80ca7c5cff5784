package EvleBex;

/**
 * The settings an SSL socket factory was made for; SslSocketFactoryCache compares them by identity.
 */
public class SslConfig {
}
