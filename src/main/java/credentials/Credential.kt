package credentials

class Credential
