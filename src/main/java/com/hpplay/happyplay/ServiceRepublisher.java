/*
 * Re-registers every busy slot and then two records built from serverName, localIp and the send
 * and receive buffers. bonjourSleeping stays true for the whole run and is cleared on every exit
 * path. state.useClientBonjour decides which object does the work: sjdns while it is false, jdns while it
 * is true. If the final records fail, message 24 is posted so the run is retried after 10 s.
 */
package com.hpplay.happyplay;

final class ServiceRepublisher extends Thread
{
  private DaemonHandler holder;
  
  ServiceRepublisher(DaemonHandler parent)
  {
    this.holder = parent;
  }
  
  @Override
  public final void run()
  {
    // Set before any work so that the flag covers the slot loop as well as the record step.
    this.holder.service.bonjourSleeping = true;
           
    // Only slots whose channelBusy flag is set are touched. Each slot is removed and then
    // published again from its stored ServiceProfile.
    for (int index = 0; index < 10; ++index)
    {
      if (holder.service.state.channelBusy[index])
      {
        Logger.log("Daemon", "Republishing Index " + index);
        
        if (!holder.service.state.useClientBonjour)
        {
          // Remove, pause 200 ms, then publish. A nonzero result is only logged, and the loop
          // moves on to the next slot.
          this.holder.service.sjdns.RemoveService(index);
        
          try
          {
            Thread.sleep(200L);
          }
          catch (InterruptedException ignore) {}
            
          ServiceProfile profile = this.holder.service.state.serviceProfiles[index];
          
          int result = this.holder.service.sjdns.PublishService(profile.serviceId, profile.name, profile.type, profile.domain, profile.port, profile.flags, profile.txtRecord);
          if (result == 0)
          {
            Logger.log("Daemon", "Republishing Index " + index + " OK");
          }
          else
          {
            Logger.log("Daemon", "Republishing Index " + index + " Failed");
          }
        }
        else
        {
          // finished limits the setFun200 call and its 4 s wait to the first busy slot ever
          // handled in this mode. Later slots and later runs skip both.
          if (!this.holder.service.state.finished)
          {
            Logger.log("Daemon", "Start Publish Thread...");
            this.holder.service.jdns.setFun200();
            this.holder.service.state.finished = true;
            
            try
            {
              Thread.sleep(4000L);
            }
            catch (InterruptedException ignore) {}
          }
          
          this.holder.service.jdns.RemoveService(index);
          
          try
          {
            Thread.sleep(500L);
          }
          catch (InterruptedException ignore) {}
            
          ServiceProfile profile = this.holder.service.state.serviceProfiles[index];
          
          int result = this.holder.service.jdns.PublishService(profile.serviceId, profile.name, profile.type, profile.domain, profile.port, profile.flags, profile.txtRecord);
          if (result == 0)
          {
            Logger.log("Daemon", "Republishing Index " + index + " OK");
          }
          else
          {
            Logger.log("Daemon", "Republishing Index " + index + " Failed");
          }
        }
      }
    }
           
    // Without both buffers the run ends after the slot loop. The records are skipped and no retry
    // is posted.
    if ((this.holder.service.recvBuffer == null) || (this.holder.service.sendBuffer == null))
    {
      this.holder.service.bonjourSleeping = false;
           
      return;
    }
           
    if (!this.holder.service.state.useClientBonjour)
    {
      this.holder.service.sjdns.SetFun4();
      this.holder.service.sjdns.SetFun6();
           
      try
      {
        Thread.sleep(100L);
      }
      catch (InterruptedException ignore) {}
           
      // The first record's name is serverName joined to localIp with "@". The sizes and lengths
      // are cast to short.
      int publishResult = this.holder.service.sjdns.SetFun3(this.holder.service.serverName + "@" + this.holder.service.localIp, (short)this.holder.service.state.videoBufferSize, (short)this.holder.service.bufferLength, this.holder.service.sendBuffer);
      int recordResult = this.holder.service.sjdns.SetFun5(this.holder.service.localIp, (short)this.holder.service.state.audioBufferSize, (short)this.holder.service.bufferOffset, this.holder.service.recvBuffer);
      Logger.log("Daemon", "Republish result = " + (recordResult + publishResult));

      // Any nonzero sum posts message 24 after 10 s and ends the run with the flag cleared.
      if (publishResult + recordResult != 0)
      {
        this.holder.service.bonjourSleeping = false;
        // try again later
        this.holder.service.handler.sendEmptyMessageDelayed(24, 10000L);
           
        return;
      }
    }
    else
    {
      // Same sequence as the other branch but through jdns, with a 200 ms pause instead of 100 ms.
      this.holder.service.jdns.SetFun41();       
      this.holder.service.jdns.SetFun61();
        
      try
      {
        Thread.sleep(200L);
      }
      catch (InterruptedException ignore) {}
           
      int publishResult = this.holder.service.jdns.SetFun31(this.holder.service.serverName + "@" + this.holder.service.localIp, (short)this.holder.service.state.videoBufferSize, (short)this.holder.service.bufferLength, this.holder.service.sendBuffer);
      int recordResult = this.holder.service.jdns.SetFun51(this.holder.service.localIp, (short)this.holder.service.state.audioBufferSize, (short)this.holder.service.bufferOffset, this.holder.service.recvBuffer);
      Logger.log("Daemon", "Republish result = " + (recordResult + publishResult));

      if (publishResult + recordResult != 0)
      {
        this.holder.service.bonjourSleeping = false;
        // try again later
        this.holder.service.handler.sendEmptyMessageDelayed(24, 10000L);
        
        return;
      }
    }

    // Reached only when both records were handled or client Bonjour mode succeeded, and it clears the
    // flag set at the start.
    this.holder.service.bonjourSleeping = false;
  }
}
