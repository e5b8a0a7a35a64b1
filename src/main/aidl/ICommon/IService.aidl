package ICommon;

import ICommon.ICMessage;
import ICommon.IClient;

/** The IC service: takes a client's request and returns the reply. */
interface IService {
    ICMessage request(IClient client, in ICMessage message);
}
