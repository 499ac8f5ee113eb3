package com.zhihu.matisse.engine.impl;

/**
 * Stand-in for Matisse's Picasso image engine, which draws the thumbnails of Matisse's own grid;
 * the system's picker draws its own, so there is nothing for it to do.
 */
public class PicassoEngine {
}
