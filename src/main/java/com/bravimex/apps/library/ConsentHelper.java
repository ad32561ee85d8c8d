package com.bravimex.apps.library;

/**
 * Handed to BannerAdHelper; nothing is read from it.
 */
public class ConsentHelper {
}
