/* Stand-in for the card-reader SDK's EMV listener type; nothing calls its members. */
package com.newland.mtype.module.common.emv;

public interface EmvControllerListener {
}
