package com.melvirex.dragonoverseer;

/**
 * State holder of the feed screen. HomeFeed declares a field of this type (feedState) and uses
 * no member of it.
 */
public class FeedState {
}
