/*
 * Runnable holding an AssistantService and two doubles, passed in as lat and lon, that hands them
 * in that order to the service's onLocation lambda method when run.
 */
package com.almedex.assistant;

public final /* synthetic */ class AssistantService$$ExternalSyntheticLambda26 implements Runnable {
    public final /* synthetic */ AssistantService f$0;
    public final /* synthetic */ double f$1;
    public final /* synthetic */ double f$2;

    public /* synthetic */ AssistantService$$ExternalSyntheticLambda26(AssistantService assistantService, double lat, double lon) {
        this.f$0 = assistantService;
        this.f$1 = lat;
        this.f$2 = lon;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.f$0._lambda$onLocation$32$com_almedex_assistant_AssistantService(this.f$1, this.f$2);
    }
}
