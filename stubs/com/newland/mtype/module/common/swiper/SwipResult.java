/* Stand-in for the card-reader SDK's swipe result type; nothing calls its members. */
package com.newland.mtype.module.common.swiper;

public class SwipResult {
}
