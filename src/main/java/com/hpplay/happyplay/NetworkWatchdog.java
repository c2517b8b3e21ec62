/*
 * Polls a value from the service's jdns object and, when it differs from the stored lastState,
 * stops the server, reloads and applies the service name, and posts message 32 if the new value is
 * 0 or 33 otherwise. The run ends by posting message 31 to the service handler after 180 s, except
 * when it returns early to recheck a first mismatch.
 */
package com.hpplay.happyplay;

final class NetworkWatchdog extends Thread
{  
   private DaemonHandler holder = null;
   
  
   NetworkWatchdog(DaemonHandler parent)
   {
     holder = parent;  
   }
   
   
   
   @Override
   public final void run()
   {
     if ((holder.service.serverEnabled) && (!holder.service.paused))
     {  
       int functionality = holder.service.jdns.getFun110();
       
       if (holder.service.lastState != functionality)
       {
         daemonService localService = holder.service;            
         // Example: on the first mismatch the count goes from 0 to 1, so a recheck is posted after
         // 3 s; if the mismatch is still there on that run, the count reaches 2 and the restart
         // goes ahead.
         ++localService.retryCount;
            
         // the change has to be seen on two checks in a row before the server is restarted
         if (holder.service.retryCount < 2)
         {
           holder.service.handler.sendEmptyMessageDelayed(31, 3000L);
           return;
         }
         else
           holder.service.retryCount = 0;
         
         holder.service.lastState = functionality;
         holder.service.stopServer();
           
         try
         {
           Thread.sleep(2000L);
         }
         catch (InterruptedException ingore)
         {
         }

         // The name comes from the happyplay_name_custom preference, so a name stored through
         // AllCast is picked up here. It falls back to state.serviceName when no custom name is
         // stored.
         holder.service.localIp = holder.service.prefs.getString("happyplay_name_custom", holder.service.state.serviceName);
         daemonService.startServer(holder.service);
           
         if (holder.service.lastState == 0)
         {
           holder.service.handler.sendEmptyMessageDelayed(32, 100L);
         }
         else
         {
           holder.service.handler.sendEmptyMessageDelayed(33, 100L);
         }
           
         holder.service.retryCount = 0;
       }
     }
     
     // Reached on every path except the early return above, so the 3 s recheck replaces the
     // regular 180 s poll for that round.
     holder.service.handler.sendEmptyMessageDelayed(31, 180000L);
   }
}
