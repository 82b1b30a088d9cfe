/*
 * Part of the YouTube stream extractor stand-in: the video's details, of which the app reads none.
 */
package com.naveed.ytextractor.model;

public class YoutubeMeta {
}
