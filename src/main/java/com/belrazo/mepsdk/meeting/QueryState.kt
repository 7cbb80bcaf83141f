/*
 * Lists five states of a query, from querying to no query needed.
 */
package com.belrazo.mepsdk.meeting

enum class QueryState {
    QUERYING, SUCCESS, FAILED, HIDE, NONEEDQUERY
}
