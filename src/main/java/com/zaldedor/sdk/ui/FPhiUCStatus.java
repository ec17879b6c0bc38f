package com.zaldedor.sdk.ui;

/**
 * Screen states of the user control, with each entry's comment saying what is shown. Inserting an
 * entry shifts the ordinal of every later one, which matters to any code that stores or sends
 * these as integers.
 */
public enum FPhiUCStatus {
    UCNothing,                // No hacer nada (no dibujar nada en pantalla)
    UCWaitingFace,            // Todos los mensajes e icono
    UCExtracting,             // Mensaje de extrayendo
    UCFinish,                 // Ha terminado con éxito
    UCWaitingFaceStart,       // Esperando un rostro al inicio, no desplegar ícono, pero sí mensajes
    UCWizardInitialTip,       // Indicaciones por posición durante el wizard
    UCWizardCycleTip,         // Indicaciones durante el ciclo del wizard
    UCCancelByUser,
    UCShowResults,            // Animación tras capturar una imagen
    UCImproveWizard,
    UCImprove,
    UCWizardCompleted,        // Animación de completado del wizard
    UCContinuousMode,         // Animación para capturar siguiente foto
    //Liveness states
    UCLivenessDetectionStep1, // Poner el rostro en el cuadrado y sin gafas, gorra ni similar
    UCLivenessDetectionStep2, // Parpadear
    UCLivenessDetectionStep3, // Asiente o niega
    UCWaitingFacePrev,
    UCImprovePrev,
    UCFinishPrev,
    UCCancelByUserPrev,
    UCWaitingEyeDetection,
    UCShowLivenessResults,    // Muestra resultados del midpage
    UCTimeout,                // Overtime
    UCCameraDenied,
    UCSettingsDenied,
    UCQR,                // QRData
    UCQRChangeCamera,                // QRData Change Camera
    UCQRCameraChanged,                // QRData Camera Changed
}
