/**
 * The app's tests. One graphics mode for all, so that they share one Robolectric sandbox and so one
 * set of stand-ins (the account server listens on one port).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.belvolix.cloud;

import org.robolectric.annotation.GraphicsMode;
