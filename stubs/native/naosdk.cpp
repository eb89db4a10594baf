// Stand-in for the SDK's native core, the C++ library behind the JNI methods, which cannot be had.
// It reads a site's data from <rootPath>/<siteId>/ and runs missions through GATT actions in Java.
#include <jni.h>

#include <fstream>
#include <map>
#include <memory>
#include <sstream>
#include <string>
#include <vector>

#define NAO "com/telmeno/naosdk/"
// A native method of a CppProxy, with its env and nativeRef.
#define PROXY(type, cls, name, ...) \
    extern "C" JNIEXPORT type JNICALL Java_com_telmeno_naosdk_##cls##_00024CppProxy_##name(JNIEnv* env, jobject, jlong nativeRef, ##__VA_ARGS__)

namespace {

struct Attribute {
    std::string uuid;
    std::vector<jbyte> value;
};

struct Beacon {
    int confId;
    std::string address;
};

// One registered synchro client: its site's data and the mission it runs.
struct Session {
    jobject client = nullptr;  // null once the client is unregistered
    jobject registry = nullptr;
    std::map<int, std::vector<Attribute>> configs;
    std::map<int, Beacon> beacons;
    std::map<int, std::vector<int>> missions;
    enum Phase { IDLE, CONNECTING, WRITING, READING } phase = IDLE;
    int mission = 0;
    size_t beacon = 0;     // index of the current beacon in the mission
    size_t attribute = 0;  // index of the next attribute to write or read in its configuration
    bool failed = false;
};

using SessionRef = std::shared_ptr<Session>;

std::vector<SessionRef> sessions;  // the registered clients

std::string text(JNIEnv* env, jstring value) {
    const char* chars = env->GetStringUTFChars(value, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(value, chars);
    return result;
}

std::vector<jbyte> bytes(JNIEnv* env, jbyteArray array) {
    std::vector<jbyte> result(env->GetArrayLength(array));
    env->GetByteArrayRegion(array, 0, result.size(), result.data());
    return result;
}

jobject newObject(JNIEnv* env, const char* className, const char* signature, ...) {
    jclass cls = env->FindClass(className);
    va_list args;
    va_start(args, signature);
    jobject object = env->NewObjectV(cls, env->GetMethodID(cls, "<init>", signature), args);
    va_end(args);
    return object;
}

jobject enumValue(JNIEnv* env, const char* className, const char* name) {
    jclass cls = env->FindClass(className);
    return env->GetStaticObjectField(cls, env->GetStaticFieldID(cls, name, ("L" + std::string(className) + ";").c_str()));
}

void call(JNIEnv* env, jobject object, const char* method, const char* signature, ...) {
    va_list args;
    va_start(args, signature);
    env->CallVoidMethodV(object, env->GetMethodID(env->GetObjectClass(object), method, signature), args);
    va_end(args);
}

jobject integer(JNIEnv* env, int value) {
    return newObject(env, "java/lang/Integer", "(I)V", value);
}

void put(JNIEnv* env, jobject map, int key, jobject value) {
    jmethodID put = env->GetMethodID(env->GetObjectClass(map), "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    env->CallObjectMethod(map, put, integer(env, key), value);
}

// Three files, one record a line: configs.txt (configuration id, characteristic UUID, value in hex),
// beacons.txt (beacon id, configuration id, Bluetooth address), missions.txt (mission id, beacon ids).
bool readSite(const std::string& dir, Session& s) {
    std::ifstream configs(dir + "/configs.txt"), beacons(dir + "/beacons.txt"), missions(dir + "/missions.txt");
    if (!configs || !beacons || !missions) return false;
    std::string hex;
    int id, beacon;
    Attribute attribute;
    Beacon b;
    while (configs >> id >> attribute.uuid >> hex) {
        attribute.value.clear();
        for (size_t i = 0; i + 1 < hex.size(); i += 2)
            attribute.value.push_back((jbyte) std::stoi(hex.substr(i, 2), nullptr, 16));
        s.configs[id].push_back(attribute);
    }
    while (beacons >> id >> b.confId >> b.address) s.beacons[id] = b;
    for (std::string line; std::getline(missions, line);) {
        std::istringstream in(line);
        if (!(in >> id)) continue;
        std::vector<int>& list = s.missions[id];
        while (in >> beacon) list.push_back(beacon);
    }
    return true;
}

jobject newMission(JNIEnv* env, int id, const std::vector<int>& beacons) {
    jobject list = newObject(env, "java/util/ArrayList", "()V");
    jmethodID add = env->GetMethodID(env->GetObjectClass(list), "add", "(Ljava/lang/Object;)Z");
    for (int beacon : beacons) env->CallBooleanMethod(list, add, integer(env, beacon));
    return newObject(env, NAO "fota/CampaignFota", "(ILjava/util/ArrayList;)V", id, list);
}

int currentBeacon(Session& s) {
    return s.missions[s.mission][s.beacon];
}

// A GATT action on the current beacon; the value goes with WRITE only.
void action(JNIEnv* env, Session& s, const char* type, const Attribute* attribute = nullptr) {
    jbyteArray value = nullptr;
    if (s.phase == Session::WRITING && attribute) {
        value = env->NewByteArray(attribute->value.size());
        env->SetByteArrayRegion(value, 0, attribute->value.size(), attribute->value.data());
    }
    jobject gattAction = newObject(env, NAO "gatt/GattAction", "(L" NAO "gatt/GattActionType;Ljava/lang/String;Ljava/lang/String;[B)V",
                                   enumValue(env, NAO "gatt/GattActionType", type),
                                   env->NewStringUTF(s.beacons[currentBeacon(s)].address.c_str()),
                                   attribute ? env->NewStringUTF(attribute->uuid.c_str()) : nullptr, value);
    call(env, s.client, "onActionToExecute", "(L" NAO "gatt/GattAction;)V", gattAction);
}

void beaconState(JNIEnv* env, Session& s, int id, const char* state) {
    call(env, s.client, "onBeaconStatusChanged", "(IL" NAO "fota/BeaconState;)V", id, enumValue(env, NAO "fota/BeaconState", state));
}

void missionState(JNIEnv* env, Session& s, const char* state) {
    call(env, s.client, "onMissionStatusChanged", "(IL" NAO "fota/CampaignState;)V", s.mission,
         enumValue(env, NAO "fota/CampaignState", state));
}

// Connects the mission's next beacon, or finishes the mission when every beacon is done.
// The state is set before each call into Java, since Java may answer before the call returns.
void nextBeacon(JNIEnv* env, Session& s) {
    if (s.beacon == s.missions[s.mission].size()) {
        s.phase = Session::IDLE;
        missionState(env, s, "FINISHED");
        return;
    }
    s.phase = Session::CONNECTING;
    s.attribute = 0;
    s.failed = false;
    beaconState(env, s, currentBeacon(s), "IN_PROGRESS");
    action(env, s, "CONNECT");
}

// Writes each attribute of the beacon's configuration, reads each back, then disconnects it.
void nextStep(JNIEnv* env, Session& s) {
    const std::vector<Attribute>& attributes = s.configs[s.beacons[currentBeacon(s)].confId];
    if (s.phase == Session::WRITING && s.attribute == attributes.size()) {
        s.phase = Session::READING;
        s.attribute = 0;
    }
    if (s.failed || s.attribute == attributes.size()) {
        int id = currentBeacon(s);
        s.phase = Session::IDLE;
        action(env, s, "DISCONNECT");
        beaconState(env, s, id, s.failed ? "FAILED" : "UPDATED");
        s.beacon++;
        nextBeacon(env, s);
        return;
    }
    const Attribute& attribute = attributes[s.attribute++];
    action(env, s, s.phase == Session::WRITING ? "WRITE" : "READ", &attribute);
}

// Whether a GATT result is about the beacon that the mission waits for.
bool awaited(JNIEnv* env, Session& s, jstring deviceId) {
    return s.client && s.phase != Session::IDLE && s.beacons[currentBeacon(s)].address == text(env, deviceId);
}

Session& session(jlong nativeRef) {
    return **reinterpret_cast<SessionRef*>(nativeRef);
}

}  // namespace

extern "C" JNIEXPORT jobject JNICALL Java_com_telmeno_naosdk_api_INAOClientRegistry_create(JNIEnv* env, jclass, jstring rootPath) {
    return newObject(env, NAO "api/INAOClientRegistry$CppProxy", "(J)V", reinterpret_cast<jlong>(new std::string(text(env, rootPath))));
}

PROXY(void, api_INAOClientRegistry, nativeDestroy) {
    delete reinterpret_cast<std::string*>(nativeRef);
}

PROXY(void, api_INAOClientRegistry, native_1registerBeaconConfSynchroClient, jstring siteId, jstring, jobject client, jobject clientRegistry) {
    SessionRef s = std::make_shared<Session>();
    std::string dir = *reinterpret_cast<std::string*>(nativeRef) + "/" + text(env, siteId);
    if (!readSite(dir, *s)) {
        call(env, client, "onError", "(L" NAO "api/external/NAOERRORCODE;Ljava/lang/String;)V",
             enumValue(env, NAO "api/external/NAOERRORCODE", "INVALID_SITE_DATA"),
             env->NewStringUTF(("Cannot read the site's data in " + dir).c_str()));
        return;
    }
    s->client = env->NewGlobalRef(client);
    s->registry = env->NewGlobalRef(clientRegistry);
    sessions.push_back(s);
    call(env, client, "setGattListener", "(L" NAO "gatt/INAOGattListener;)V",
         newObject(env, NAO "gatt/INAOGattListener$CppProxy", "(J)V", reinterpret_cast<jlong>(new SessionRef(s))));
    call(env, client, "setBeaconConfClient", "(L" NAO "fota/INAOBeaconConfCommands;)V",
         newObject(env, NAO "fota/INAOBeaconConfCommands$CppProxy", "(J)V", reinterpret_cast<jlong>(new SessionRef(s))));
}

PROXY(void, api_INAOClientRegistry, native_1unregisterBeaconConfSynchroClient, jobject client) {
    for (auto it = sessions.begin(); it != sessions.end(); ++it) {
        if (env->IsSameObject((*it)->client, client)) {
            env->DeleteGlobalRef((*it)->client);
            env->DeleteGlobalRef((*it)->registry);
            (*it)->client = (*it)->registry = nullptr;
            sessions.erase(it);
            return;
        }
    }
}

PROXY(void, fota_INAOBeaconConfCommands, nativeDestroy) {
    delete reinterpret_cast<SessionRef*>(nativeRef);
}

PROXY(jobject, fota_INAOBeaconConfCommands, native_1getBeacons) {
    jobject map = newObject(env, "java/util/HashMap", "()V");
    for (auto& beacon : session(nativeRef).beacons)
        put(env, map, beacon.first, newObject(env, NAO "fota/BeaconFota", "(I)V", beacon.second.confId));
    return map;
}

PROXY(jobject, fota_INAOBeaconConfCommands, native_1getMissions) {
    jobject map = newObject(env, "java/util/HashMap", "()V");
    for (auto& mission : session(nativeRef).missions) put(env, map, mission.first, newMission(env, mission.first, mission.second));
    return map;
}

PROXY(jobject, fota_INAOBeaconConfCommands, native_1getConfigs) {
    jobject map = newObject(env, "java/util/HashMap", "()V");
    for (auto& config : session(nativeRef).configs)
        put(env, map, config.first, newObject(env, NAO "fota/BeaconConfiguration", "(I)V", config.first));
    return map;
}

PROXY(jobject, fota_INAOBeaconConfCommands, native_1getMission, jint id) {
    Session& s = session(nativeRef);
    return s.missions.count(id) ? newMission(env, id, s.missions[id]) : nullptr;
}

// Runs the mission when Bluetooth is on; NaoClientRegistry.isBLEOn() tells the user otherwise.
PROXY(void, fota_INAOBeaconConfCommands, native_1startMission, jint id, jboolean) {
    Session& s = session(nativeRef);
    if (!s.client || !s.missions.count(id)) return;
    if (!env->CallBooleanMethod(s.registry, env->GetMethodID(env->GetObjectClass(s.registry), "isBLEOn", "()Z"))) return;
    s.mission = id;
    s.beacon = 0;
    missionState(env, s, "RUNNING");
    nextBeacon(env, s);
}

PROXY(void, fota_INAOBeaconConfCommands, native_1stopMission) {
    Session& s = session(nativeRef);
    if (!s.client || s.phase == Session::IDLE) return;
    s.phase = Session::IDLE;
    action(env, s, "DISCONNECT");
    missionState(env, s, "STOPPED");
}

// Device Name (0x2A00) as text, Tx Power Level (0x2A07) as a signed byte, any other value in hex.
extern "C" JNIEXPORT jstring JNICALL Java_com_telmeno_naosdk_fota_INAOBeaconConfCommands_getAttrValue(JNIEnv* env, jclass,
        jstring attrUUID, jbyteArray value) {
    std::string uuid = text(env, attrUUID);
    for (char& c : uuid) c = (char) tolower(c);
    if (uuid.size() == 36 && uuid.compare(0, 4, "0000") == 0 && uuid.compare(8, 28, "-0000-1000-8000-00805f9b34fb") == 0)
        uuid = uuid.substr(4, 4);
    std::vector<jbyte> data = bytes(env, value);
    if (uuid == "2a00") return env->NewStringUTF(std::string(data.begin(), data.end()).c_str());
    if (uuid == "2a07" && data.size() == 1) return env->NewStringUTF((std::to_string(data[0]) + " dBm").c_str());
    std::string hex = "0x";
    for (jbyte b : data) {
        hex += "0123456789ABCDEF"[(b >> 4) & 0xF];
        hex += "0123456789ABCDEF"[b & 0xF];
    }
    return env->NewStringUTF(hex.c_str());
}

PROXY(void, gatt_INAOGattListener, nativeDestroy) {
    delete reinterpret_cast<SessionRef*>(nativeRef);
}

// A lost or failed connection fails the beacon; a connection goes on with the writes.
PROXY(void, gatt_INAOGattListener, native_1onConnectionStateChanged, jstring deviceId, jboolean connected) {
    Session& s = session(nativeRef);
    if (!awaited(env, s, deviceId)) return;
    if (!connected) s.failed = true;
    else if (s.phase == Session::CONNECTING) s.phase = Session::WRITING;
    else return;
    nextStep(env, s);
}

PROXY(void, gatt_INAOGattListener, native_1onAttributeWritten, jstring deviceId, jstring, jboolean success) {
    Session& s = session(nativeRef);
    if (!awaited(env, s, deviceId) || s.phase != Session::WRITING) return;
    s.failed = !success;
    nextStep(env, s);
}

// A failed read, or a value that differs from the one written, fails the beacon.
PROXY(void, gatt_INAOGattListener, native_1onAttributeRead, jstring deviceId, jstring, jbyteArray value) {
    Session& s = session(nativeRef);
    if (!awaited(env, s, deviceId) || s.phase != Session::READING) return;
    s.failed = !value || bytes(env, value) != s.configs[s.beacons[currentBeacon(s)].confId][s.attribute - 1].value;
    nextStep(env, s);
}
