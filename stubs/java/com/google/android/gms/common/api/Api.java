// Stand-in for Google Play Services' Api (not served by Maven Central): the token of an API that a
// GoogleApiClient is built with. The stand-in client serves every API alike.
package com.google.android.gms.common.api;

public final class Api {
}
