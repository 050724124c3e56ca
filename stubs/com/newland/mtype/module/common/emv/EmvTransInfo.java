/* Stand-in for the card-reader SDK's EMV transaction info type; nothing calls its members. */
package com.newland.mtype.module.common.emv;

public class EmvTransInfo {
}
