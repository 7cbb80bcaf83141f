package com.belrazo.mxcb;

/**
 * Stand-in for the co-browse library's join token (what a client presents to join a co-browse
 * session). Only its type is used here.
 */
public class JoinToken {
}
