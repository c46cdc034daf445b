package com.torlelin.device.ios;

import java.io.DataOutputStream;

/** A message to transmit back an ACK or a cache management-message */
interface AckMessage
{
   void send(DataOutputStream stream);
}
