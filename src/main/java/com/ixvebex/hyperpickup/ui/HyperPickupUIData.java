/*
 * Holds one client event from HyperPickupUI, decoded by CODEC from the keys bound in
 * HyperPickupUI.build. "Type" names the action, and each "@" key carries the value of the control
 * bound to it. handleDataEvent reads only the field that matters for the given type.
 */
package com.ixvebex.hyperpickup.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class HyperPickupUIData {

  public static final BuilderCodec<HyperPickupUIData> CODEC = BuilderCodec
      .builder(HyperPickupUIData.class, HyperPickupUIData::new)
      .append(new KeyedCodec<>("Type", Codec.STRING, true),
          (data, value, extraInfo) -> data.type = value, (data, extraInfo) -> data.type)
      .add()
      .append(new KeyedCodec<>("@Range", Codec.FLOAT, true),
          (data, value, extraInfo) -> data.range = value, (data, extraInfo) -> data.range)
      .add()
      .append(new KeyedCodec<>("@Speed", Codec.FLOAT, true),
          (data, value, extraInfo) -> data.speed = value, (data, extraInfo) -> data.speed)
      .add()
      .append(new KeyedCodec<>("@MaxItems", Codec.FLOAT, true),
          (data, value, extraInfo) -> data.maxItems = value, (data, extraInfo) -> data.maxItems)
      .add()
      .append(new KeyedCodec<>("@Enabled", Codec.BOOLEAN, true),
          (data, value, extraInfo) -> data.enabled = value, (data, extraInfo) -> data.enabled)
      .add()
      .append(new KeyedCodec<>("@Rule", Codec.STRING, false),
          (data, value, extraInfo) -> data.rule = value, (data, extraInfo) -> data.rule)
      .add()
      .build();

  /**
   * The codec writes these public fields, and handleDataEvent reads them directly.
   */
  public String type;
  public float range;
  public float speed;
  public float maxItems;
  public boolean enabled;
  public String rule;
}
