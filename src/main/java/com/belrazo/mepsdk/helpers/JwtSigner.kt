/*
 * Signs a map of string claims as a JWT with HMAC-SHA256 using the given secret and returns the
 * compact token.
 */
package com.belrazo.mepsdk.helpers

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm

object JwtSigner {
    @JvmStatic
    fun signPayload(payload: Map<String, String>, secret: String?): String {
        val algorithm = Algorithm.HMAC256(secret)
        return JWT.create()
            .withPayload(payload)
            .sign(algorithm)
    }
}
