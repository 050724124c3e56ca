/*
 * Extends the EMV controller listener with three further callbacks: card-reader opening canceled,
 * a magnetic swipe result, and qPBOC completion.
 */
package com.zendevex.lib.demo.controller;

import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.swiper.SwipResult;

public interface TransferListener extends EmvControllerListener {

  void onOpenCardreaderCanceled();

  void onSwipMagneticCard(SwipResult cardInfo);

  void onQpbocFinished(EmvTransInfo transInfo);

}
