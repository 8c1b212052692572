package ro.fentara.forddashcam.models.drivers.wifi_link;

public class WiFiConnector {
}
