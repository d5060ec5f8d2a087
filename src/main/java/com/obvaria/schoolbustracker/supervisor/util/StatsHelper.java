package com.obvaria.schoolbustracker.supervisor.util;

import com.obvaria.schoolbustracker.supervisor.AnalyticsTrackers;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Clase helper para guardar el tracking (Google Analytics)
 */
public class StatsHelper {

    /**
     * metodo estatico que devuelve el tracker de Google Analytics de la app
     *
     */
    public static synchronized Tracker getGoogleAnalyticsTracker() {

        // All tracking goes to the APP tracker of the shared AnalyticsTrackers singleton.
        AnalyticsTrackers analyticsTrackers = AnalyticsTrackers.getInstance();

        return analyticsTrackers.get(AnalyticsTrackers.Target.APP);
    }

    /**
     * metodo estatico para guardar estadisticas de eventos (categoria, accion, etiqueta y valor)
     * @param category representa al tipo de evento
     * @param action representa al tipo de accion
     * @param label representa la descripcion o mas detalles del evento
     * @param value representa la cantidad
     */
    public static void gaTrackEvent(String category, String action, String label, Long value) {

        Tracker tracker = getGoogleAnalyticsTracker();

        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();

        // Null fields are left unset, so a hit can go out without a category or action.
        if (category != null) event.setCategory(category);
        if (action != null) event.setAction(action);
        if (label != null) event.setLabel(label);
        // value is a Long so that null can mean no value, as opposed to a value of 0.
        if (value != null) event.setValue(value);

        tracker.send(event.build());
    }

}
