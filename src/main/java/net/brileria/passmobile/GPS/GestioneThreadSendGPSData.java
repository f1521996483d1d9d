/*
 * Three constants naming the states of a GPS data sending thread.
 */
package net.brileria.passmobile.GPS;

public enum GestioneThreadSendGPSData
{
    Iniziato,
    Finito,
    NoConnection
}
